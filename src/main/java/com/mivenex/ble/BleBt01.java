/*
 * Builds, sends and receives hex-encoded frames for a Bluetooth LE device link, and runs the key
 * handshake that unlocks encrypted traffic. Outgoing frames are "FF", a length byte, a flag byte
 * (00 plain, 11 encrypted with UtilsField.btkey, 12 encrypted with the session key btrand), a
 * type, a sequence byte, a 14-byte payload and an additive checksum. Incoming text piles up in
 * buf; onRecvice cuts it into frames and hands them through getResponse and parseMsg to onMessage,
 * which handles status, handshake and command replies. The pending CmdRequest in _req is shared
 * with runThread, which resends the handshake, reads RSSI and times out requests on each tick.
 * btmode moves UNKNOWN, then GET_RAND, then SET_RAND on an "FF050200" reply, then VALID on a type
 * "31" reply, and commands are only sent in VALID.
 */
package com.mivenex.ble;

import android.bluetooth.BluetoothProfile;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Password;
import com.mivenex.Utils.Shake;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.Utils.UtilsUUID;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.security.SecureRandom;
import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

public class BleBt01 extends IBleCmd {

    //SendMode
    static final int MODE_UNKNOWN = 0;
    /**
     * Handshake stages; sendValid keeps resending type "31" while btmode is GET_RAND or SET_RAND.
     */
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;


    /**
     * Static, so every instance sees the same stage; getCmd picks flag 11 below MODE_VALID and
     * flag 12 at it.
     */
    static int btmode = MODE_UNKNOWN;				//当前连接模式
    /**
     * When true, getCmd encrypts the type, sequence and payload, and parseMsg decrypts the same
     * span of replies.
     */
    public static boolean btencode = true;


    /** 蓝牙命令通讯序号 **/
    static int gsSequence = 0;
    /**
     * Set by cmdValid to the 28 hex chars of btrandkey plus "FFFF", 32 chars in all; runThread
     * treats any other length as a session that still needs the handshake.
     */
    static String btrand = "";                        //BT会话KEY
    /**
     * The 14 random bytes as 28 hex chars, sent as the payload of the type "31" frame.
     */
    static String btrandkey = "";                    //随机数KEY
    static String enbtrand = "";                    //加密的会话KEY
    static String btfirm = "";                        //密钥随机数
    static String enbtfirm = "";                    //加密的密码随机数
    /**
     * Raised on each handshake frame sent and never reset here.
     */
    static int validSendCount = 0;
    /**
     * The single request awaiting a reply; onMessage and runThread set it to null on success,
     * failure or timeout.
     */
    CmdRequest _req;
    long _stime;
    private long _stimer;
    /**
     * Set by sendCmd to 2000 ms after sending; runThread reports EC0174 once a tick passes it.
     */
    long _thtime;						//请求超时时间
    private Timer _timer;

    /**
     * Guards _req between sendCmd and onMessage; clear() uses the separate _lock for the timer.
     */
    private Lock _cmdlock = new ReentrantLock();
    private Lock _seqlock = new ReentrantLock();
    static int loopIndex = 0;
    /**
     * Used to pad payloads to 28 hex chars and the random key in cmdValid.
     */
    final String gsFill = "00000000000000000000000000000000";        // 32

    /**
     * Received hex text not yet consumed as a frame.
     */
    String buf;
    /**
     * Hex length of the frame at the head of buf, or 0 while no header has been read yet.
     */
    int mlen = 0;

    /**
     * Synchronized like onRecvice and runThread, so a send, a receive and a timer tick never run
     * at once on one instance.
     */
    @Override
    public synchronized void sendCmd(CmdRequest req) {
        // Runs a tick first so a stale _req is timed out before being replaced.
        checkThread();
        // Outside MODE_VALID or without a link nothing is sent; the request's _hb handler, if any,
        // gets message 0 at once as the failure signal.
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _cmdlock.lock();
            try {
            _req = req;
            // Cleared so getCmd stamps the sequence of this frame, which onMessage then matches
            // against the reply's trsq.
            _req._seq = "";
            String cmd = getCmd(req._trcd, req._keys);
            _stime = System.currentTimeMillis();
            _thtime = _stime + 2000;
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");
            BluetoothControl.sendCfg(cmd);
            ControllerHelper.addLoadingText("lang.tips.response");
            } finally {
                _cmdlock.unlock();
            }
        } else {
            if (req._hb != null) {
                req._hb.sendEmptyMessage(0);
                return;
            }
        }
    }

    /**
     * Below MODE_VALID (but known) the handshake frame is resent as is; in any other stage,
     * including MODE_VALID, a connected link restarts the handshake from MODE_GET_RAND.
     */
    @Override
    public void sendValid() {
        if (btmode < MODE_VALID && btmode != MODE_UNKNOWN) {
            String cmd = cmdValid();
            BluetoothControl.sendCfg(cmd);
            validSendCount++;
        } else if (BluetoothControl.connState() == BluetoothProfile.STATE_CONNECTED) {
            btmode = MODE_GET_RAND;
            String cmd = cmdValid();
            BluetoothControl.sendCfg(cmd);
            validSendCount++;
        }
    }

    /**
     * Disconnect drops back to MODE_UNKNOWN and stops the timer; connect starts the handshake
     * stage and allows one more automatic unlock by resetting _bleunlocked.
     */
    @Override
    public void setConnect(boolean con) {
        if (!con) {
            btmode = MODE_UNKNOWN;
            clear();
            UtilsField.updateBtSt();
        } else {
            btmode = MODE_GET_RAND;
            _bleunlocked = 0L;
            checkThread();
            UtilsField.updateBtSt();
        }
    }


    /**
     * Always returns false; frames are handled inside through onMessage, and leftover text stays
     * in buf for the next call.
     */
    @Override
    public synchronized boolean onRecvice(String msg) {
        buf += msg;
        while (buf.length() > 2) {
            if (mlen == 0) {
                // Drops one byte (two hex chars) at a time until the buffer starts with the "FF"
                // header.
                while (buf.length() >= 4 && !(buf.substring(0, 2).equals("FF"))) {
                    buf = buf.substring(2);
                }
                // The second byte is the body length in bytes; the frame is that many bytes plus
                // the two header bytes, in hex chars. For example "FF05..." gives 5*2+4 = 14
                // chars.
                if (buf.length() >= 4)
                    mlen = Integer.parseInt(buf.substring(2, 4), 16) * 2 + 4;
            }
            if (mlen <= 0)
                continue;
            // A partial frame waits for more input with mlen kept, so the header is not searched
            // for again.
            if (buf.length() < mlen)
                break;
            onMessage();
        }
        return false;
    }

    /**
     * Merges a status reply into the device's lloc.vst string, then refreshes the derived status
     * and may complete a caller waiting in ConnTcpStatus.
     */
    public void parserStatus(BtMsg msg) {
        TreeNode dev = UtilsField.curdev();
        char[] b = Hex.hex2char(msg.msg);
        if (dev == null || msg.msg.length() < 10)
            return;
        TreeNode lloc = dev.node("lloc");
        try {
            if ((b[0] & 1) > 0) {
            }
            String vst = lloc.get("vst");
            // A missing, wrongly sized or all-zero vst is replaced by a default so substring(10)
            // below has six chars to keep.
            if (vst.isEmpty() || vst.length() != 16)
                vst = "0000001000000000";
            if (vst.equals("0000000000000000"))
                vst = "0000001000000000";
            // Takes payload chars 2 to 8, then the byte at 10 to 12 before the byte at 8 to 10
            // (swapped), then keeps the last six chars of the old vst, giving 6+2+2+6 = 16 chars;
            // a payload under 12 chars throws here and is caught below.
            String st = msg.msg.substring(2, 8) + msg.msg.substring(10, 12) + msg.msg.substring(8, 10) + vst.substring(10);
            lloc.set("vst", st);
            UtilsField.parseVstStatus(lloc);
            UtilsField.sendUpdate(0, null);
            // Read before the status is parsed; the waiter is finished only when the parsed
            // accessory state equals the flag it waits for.
            IAction.Delegate call = ConnTcpStatus.getWait();
            UtilsField.parseStatus(lloc);

            UtilsField.updateDevStatus(lloc);
            if (call != null && UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()) {
                call.finishExecute(0, null);
                ConnTcpStatus.clearWait();
            }
        } catch (NullPointerException npe) {
        } catch (Exception e) {
        }
    }


    /**
     * Dispatches one complete frame by its type: "69" is status, "31" ends the handshake, and
     * anything else may answer the pending request.
     */
    public void onMessage(){
        BtMsg msg = new BtMsg();
        if (getResponse(msg)) {
            if (msg.trcd != null && msg.type != null)
                if (msg.type.equals("69")) {
                    parserStatus(msg);
                } else if (msg.type.equals("31")) {
                    // The "31" reply means the device accepted the session key, so encrypted
                    // commands now use btrand.
                    btmode = MODE_VALID;
                    UtilsField.updateBtSt();
                    // With the btpke setting on, an unlock is tried as soon as the link is valid;
                    // sendBleUnlock applies its own screen and timing checks.
                    if (UtilsField.btpke()) {
                        sendBleUnlock();
                    }
                } else {
                    _cmdlock.lock();
                    if (_req != null) {
                        // A type "12" reply completes the pending request whatever its sequence;
                        // other types need trsq to equal the sequence sent with it.
                        if (msg.trcd.equals("12")) {
                            if (_req._hbs != null) {
                                _req._hbs.sendEmptyMessage(0);
                            }
                            _req._bleparm = "suc";
                            // Both branches report success by clearing the shared receive tree,
                            // setting return code "000000" and posting it to the request's slot.
                            MyApplication.gsTxnRecv().clear();
                            UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                            CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                            _req = null;
                            UtilsDialog.hideWaiting();
                        } else if (_req._seq.equals(msg.trsq)) {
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
                    }
                    _cmdlock.unlock();
                }
        }
    }

    /**
     * Only called once buf holds at least mlen chars; takes that frame off the front and resets
     * mlen so onRecvice looks for the next header.
     */
    @Override
    public boolean getResponse(BtMsg msg) {
        if (buf.length() < mlen)
            return false;
        String rsp = buf.substring(0, mlen);
        buf = buf.substring(mlen);
        mlen = 0;
        return parseMsg(rsp, msg);
    }

    /**
     * Returns true once the frame is split into msg, even if an index error cut the split short,
     * so msg fields may be null; onMessage checks trcd and type for that reason.
     */
    public boolean parseMsg(String rsp, BtMsg msg)
    {
        if (rsp.length() < 8)
            return false;
        // This fixed reply advances the handshake to MODE_SET_RAND and yields no message.
        if (rsp.substring(0, 8).equals("FF050200")) {
            btmode = MODE_SET_RAND;
        } else if (chkRsp(rsp)) {
            try {
                msg.pack = rsp;
                String en, dn;
                if (btencode) {
                    // Flag 11 frames are decrypted with the device key, all others with the
                    // session key; the span between the flag and the checksum must be whole
                    // 16-byte blocks (32 hex chars).
                    if (rsp.substring(4, 6).equals("11")) {
                        en = rsp.substring(6, rsp.length() - 2);
                        if (en.length() % 32 != 0)
                            return false;
                        dn = AESEbcHelper.decrypt(en, UtilsField.btkey(null));
                        rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length() - 2);
                    } else {
                        en = rsp.substring(6, rsp.length() - 2);
                        if (en.length() % 32 != 0)
                            return false;
                        dn = AESEbcHelper.decrypt(en, btrand);
                        rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length() - 2);
                    }
                }
                msg.type = rsp.substring(6, 8);
                msg.trsq = rsp.substring(8, 10);
                msg.msg = rsp.substring(10, rsp.length() - 2);
                // trcd is set to the type, so onMessage's "12" test looks at the frame type.
                msg.trcd = msg.type;
                if (msg.msg == null)
                    msg.msg = "";
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    public boolean chkRsp(String msg) {
        return true;
    }

    /**
     * Cancels and drops the timer under _lock; the session key and sequence are left as they are.
     */
    @Override
    public void clear() {

        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    @Override
    public void checkThread() {
        runThread();
    }

    long _bleunlocked = 0;
    private Lock _lock = new ReentrantLock();
    private int _validseq = 0;
    public long _lstime = 0L;

    /**
     * Each call is one tick of a counter: every 4th tick resends the handshake while not valid or
     * without a 32-char key, and every 2nd tick asks for the remote RSSI.
     */
    private synchronized void runThread(){
        _validseq++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            if ((btmode < MODE_VALID || btrand.length() != 32) && _validseq % 4 == 0) {
                sendValid();
            }
            if (_validseq % 2 == 0) {
                BluetoothControl.onReadRemoteRssi();
            }
        }
        try {
            if (_req != null) {
                // A pending "303117" request is dropped without reply after 1500 ms and allows
                // another automatic unlock.
                if (_req._trcd.equals("303117") && System.currentTimeMillis() - _req._tmsend > 1500L) {
                    _bleunlocked = 0L;
                    _req = null;
                } else if (_stimer > _thtime) {
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    } else
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    _req = null;
                } else if (_stimer > (_req._expire - 3L)) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        } catch (Exception e) {
            UtilsDialog.hideWaiting();
        }
    }


    /**
     * The payload is padded with zeros and cut to 28 hex chars (14 bytes), so the body is always
     * 18 bytes: flag, type, sequence, payload and checksum. The sequence counts up and wraps from
     * 255 to 0.
     */
    public String getCmd(String type, String msg, boolean en) {
        UtilsField.btkey(null);
        gsSequence++;
        if (gsSequence > 255) gsSequence = 0;
        msg += gsFill;
        msg = msg.substring(0, 28);
        // Stamps the pending request with this frame's sequence as two upper-case hex digits, but
        // only once per sendCmd.
        if (_req != null)
            if (_req._seq.isEmpty())
                _req._seq = String.format("%02X", gsSequence);
        int tlen, blen;
        String cmd;
        if (!en) {
            blen = 14 + 4;
            tlen = blen;
            cmd = String.format("FF%02X00%s%02X%s", tlen, type, gsSequence, msg);
        } else {
            if (btmode < MODE_VALID) {
                blen = 14 + 4;
                tlen = blen;
                cmd = String.format("FF%02X11%s%02X%s", tlen, type, gsSequence, msg);
            } else {
                blen = 14 + 4;
                tlen = blen;
                cmd = String.format("FF%02X12%s%02X%s", tlen, type, gsSequence, msg);
            }
        }
        LogManager.i("EXTRA_DATA BLE Send", String.format("%s%02X", type, gsSequence));
        // checksum over the plain frame
        char[] b = Hex.hex2char(cmd);
        int chkcode2 = 0;
        int shl, len = b.length;
        for (int i = 0; i < len; i++)
            chkcode2 += b[i];
        shl = (chkcode2) % 256;
        if (en) {
            blen = 14 + 4;
            tlen = blen;
            // Type, sequence and payload are 2+2+28 = 32 hex chars, one 16-byte block, which is
            // what parseMsg's multiple-of-32 check expects on the way back.
            cmd = String.format("%s%02X%s", type, gsSequence, msg);
            String enmsg = "";
            if (btmode < MODE_VALID)
                enmsg = AESEbcHelper.encrypt(cmd, UtilsField.btkey(null));
            else
                enmsg = AESEbcHelper.encrypt(cmd, btrand);
            if (btmode < MODE_VALID)
                cmd = String.format("FF%02X11%s", tlen, enmsg);
            else
                cmd = String.format("FF%02X12%s", tlen, enmsg);
        } else {
            blen = 14 + 4;
            tlen = blen;
            cmd = String.format("FF%02X00%s%02X%s", tlen, type, gsSequence, msg);
        }
        cmd = String.format("%s%02X", cmd, shl);
        return cmd;
    }

    public String cmdTimer() {
        String cmd = getCmd("34", "", btencode);
        return cmd;
    }

    public void sendTimer() {
        String cmd = cmdTimer();
        BluetoothControl.sendCfg(cmd);
    }

    /**
     * A new random key is made only when btrand is not 32 chars, so repeated handshake frames
     * reuse the same key until it is replaced elsewhere.
     */
    public String cmdValid() {
        if (btrand.length() != 32) {
            byte[] rand = new byte[14];
            new SecureRandom().nextBytes(rand);
            StringBuilder sb = new StringBuilder();
            for (byte r : rand)
                sb.append(String.format("%02X", r & 0xFF));
            btrandkey = sb.toString();
            btrandkey += gsFill;
            // Fourteen random bytes already give 28 chars, so padding and cutting leave the key
            // unchanged.
            btrandkey = btrandkey.substring(0, 28);
            btrand = btrandkey + "FFFF";
        }
        String cmd = getCmd("31", btrandkey, btencode);
        return cmd;
    }

    public String cmdBeacon(String msg) {
        String cmd = getCmd("36", msg, btencode);
        return cmd;
    }

    public String cmdLock(String msg) {
        String cmd = getCmd("12", msg, btencode);
        return cmd;
    }


    public String cmdUnLock(String msg) {
        String cmd = getCmd("12", msg, btencode);
        return cmd;
    }

    public String cmdTrunkOpen() {
        String cmd = getCmd("12", "08000000", btencode);
        return cmd;
    }

    public String cmdTrunkClose() {
        String cmd = getCmd("12", "00080000", btencode);
        return cmd;
    }

    /**
     * Appends a one-byte delay from the device's stopdelay as two hex digits, e.g. 20 becomes
     * "14"; with no device or a zero value it uses "1E".
     */
    public String cmdStart(String msg) {
        TreeNode dev = UtilsField.curdev();
        String delay = "1E";
        if (dev != null) {
            delay = dev.get("stopdelay");
            delay = String.format("%02X", dev.getInt("stopdelay"));
        }
        if (delay.equals("00"))
            delay = "1E";
        // The payload plus delay is cut to 28 chars in getCmd, so with an 8-char payload such as
        // "00004000" the delay still fits at the end.
        String cmd = getCmd("12", msg + delay, btencode);
        return cmd;
    }

    public String cmdStop(String msg) {
        String cmd = getCmd("12", msg, btencode);
        return cmd;
    }

    public String cmdPainc() {
        String cmd = getCmd("12", "00000100", btencode);
        return cmd;
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }




    @Override
    public void setScreen(boolean on){
    }



    @Override
    public String getValid(){
        return cmdUnLock("01000000");
    }


    /**
     * Maps a transaction code to a built frame; an unknown code yields an empty string, which
     * sendCmd still passes to sendCfg.
     */
    @Override
    public String getCmd(String trcd, TreeNode node) {
        String cmd = "";
        if (trcd.equals("303130"))
            cmd = cmdTrunkOpen();
        else if (trcd.equals("303131"))
            cmd = cmdTrunkClose();
        else if (trcd.equals("303096")) {
            // The same trcd gives one of two payloads depending on the node's mode field.
            if (node.get("mode").equals("1"))
                cmd = getCmd("12", "02000000", btencode);
            else
                cmd = getCmd("12", "00020000", btencode);
        } else if (trcd.equals("303124"))
            cmd = cmdStop("00002000");
        else if (trcd.equals("303125"))
            cmd = cmdStop("00020000");
        else if (trcd.equals("303126"))
            cmd = cmdStop("00030000");
        else if (trcd.equals("303127"))
            cmd = cmdStop("00070000");
        else if (trcd.equals("303120"))
            cmd = cmdStart("020000");
        else if (trcd.equals("303121"))
            cmd = cmdStart("030000");
        else if (trcd.equals("303122"))
            cmd = cmdStart("070000");
        else if (trcd.equals("303101"))
            cmd = cmdPainc();
        else if (trcd.equals("303103"))
            cmd = cmdStart("00004000");
        else if (trcd.equals("303098")) {
            if (node.get("mode").equals("1"))
                cmd = cmdLock("00010000");
            else
                cmd = cmdUnLock("01000000");
        } else if (trcd.equals("303110"))
            cmd = cmdLock("00010000");
        else if (trcd.equals("303111"))
            cmd = cmdLock("00050000");
        else if (trcd.equals("303115"))
            cmd = cmdUnLock("01000000");
        else if (trcd.equals("303116"))
            cmd = cmdUnLock("05000000");
        else if (trcd.equals("303112"))
            cmd = cmdBeacon("00010000");
        else if (trcd.equals("303117"))
            cmd = cmdBeacon("01000000");
        else if (trcd.equals("303132")) {
            cmd = cmdStart("00040000");
        } else if (trcd.equals("303133")) {
            cmd = cmdStart("04000000");
        }
        else if (trcd.equals("303310")) {
            // Without a current device nothing is built and the empty command is returned.
            TreeNode dev = UtilsField.curdev();
            cmd = "";
            if (dev == null)
                return cmd;
            // The flag strings are joined in a fixed order, with "00" and an empty key as filler,
            // read as base 2 and sent as four hex digits.
            int cal = Integer.parseInt(cmd + node.getBoolStr("vibrate_enable") + node.getBoolStr("vibrate_call") + node.getBoolStr("vibrate_sms")
                    + node.getBoolStr("dooropen_enable") + node.getBoolStr("dooropen_call") + node.getBoolStr("dooropen_sms") + "00"
                    + node.getBoolStr("start_enable") + node.getBoolStr("start_call") + node.getBoolStr("start_sms") + node.getBoolStr("")
                    + node.getBoolStr("telectrl") + node.getBoolStr("slience") + node.getBoolStr("voltlow") + node.getBoolStr("taskstart"), 2);
            cmd = getCmd("38", String.format("%04X", cal), btencode);
        } else if (trcd.equals("303311")) {
            cmd = "";
            // Six flags followed by ten zeros, read as base 2 and sent as four hex digits.
            int cal = Integer.parseInt(cmd + node.getBoolStr("start") + node.getBoolStr("stop")
                    + node.getBoolStr("lock") + node.getBoolStr("unlock")
                    + node.getBoolStr("notifylock") + node.getBoolStr("notifydoor")
                    + "0000000000", 2);
            cmd = getCmd("3A", String.format("%04X", cal), btencode);
        } else if (trcd.equals("303301")) {
            // Sub-command 03, the text length as two decimal digits, then the text bytes in hex;
            // e.g. "1234" gives "0304" followed by "31323334". The total is cut to 28 chars in
            // getCmd.
            cmd = "03" + String.format("%02d", node.get("passwd").length());
            cmd += Hex.bytesToHexString(node.get("passwd").getBytes());
            cmd = getCmd("39", cmd, btencode);
        } else if (trcd.equals("303321")) {
            cmd = "01" + String.format("%02d", node.get("drv_phone").length());
            cmd += Hex.bytesToHexString(node.get("drv_phone").getBytes());
            cmd = getCmd("39", cmd, btencode);
        } else if (trcd.equals("303322")) {
            cmd = "01" + String.format("%02d", node.get("ctlphone1").length());
            cmd += Hex.bytesToHexString(node.get("ctlphone1").getBytes());
            cmd = getCmd("39", cmd, btencode);
        } else if (trcd.equals("303323")) {
            cmd = "02" + String.format("%02d", node.get("ctlphone2").length());
            cmd += Hex.bytesToHexString(node.get("ctlphone2").getBytes());
            cmd = getCmd("39", cmd, btencode);
        } else if (trcd.equals("303331")) {
            // Index as two decimal digits, the first three bytes of pname (padded with "000" so
            // short names still give six hex chars), then eight chars of the encoded password.
            cmd = "01" + String.format("%02d", node.getInt("idx"));
            cmd += Hex.bytesToHexString((node.get("pname") + "000").getBytes()).substring(0, 6);
            cmd += Password.encode(node.get("paswd")).substring(0, 8);
            cmd = getCmd("38", cmd, btencode);
        } else if (trcd.equals("303332")) {
            cmd = "02" + String.format("%02d", node.getInt("idx"));
            cmd = getCmd("38", cmd, btencode);
        } else if (trcd.equals("303333")) {
            cmd = "03" + "00";
            cmd += Password.encode(UtilsUUID.getClientSSN()).substring(0, 7);
            cmd = getCmd("38", cmd, btencode);
        } else if (trcd.equals("303334")) {
            cmd = "04" + "00";
            cmd += Password.encode(node.get("paswd")).substring(0, 13);
            cmd = getCmd("38", cmd, btencode);
        }
        return cmd;
    }

    /**
     * Returns 0 when an unlock was sent or the PKE setting is off, and -1 when the setting is on
     * but the screen is off, an unlock already went out since the last reset, or the last one was
     * under 900 ms ago.
     */
    @Override
    public int sendBleUnlock() {
        int r = 0;
        if (UtilsField.isBlePke()) {
            long t = System.currentTimeMillis();

            boolean screen = Shake.isScreenOn();
            if (screen && _bleunlocked == 0L && t - _lstime > 900L) {

                _lstime = t;
                BLESend.BleForceUnlock();
                // Blocks further automatic unlocks until setConnect(true) or the "303117" timeout
                // in runThread resets it.
                _bleunlocked = 1L;
            } else {
                r = -1;
            }
        }
        return r;
    }

    @Override
    public void sendFirmInfo(String call){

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
    public void initFrimUpdate(OnBleMsg call, int flat){

    }

    @Override
    public int bleLock(){
        return 0;
    }

    @Override
    public int bleUnLock(){
        return 0;
    }


    /**
     * Toggles the lock by the stored lloc.lockst and writes the new state at once, without waiting
     * for a reply; always returns 1.
     */
    @Override
    public int bleShake(){
        int r=1;
        TreeNode dev = UtilsField.curdev();
        if (dev != null && BLESend.isValid() && UtilsField.isShake()) {
            // A positive lockst means locked, so it is set to "0" and an unlock is sent; otherwise
            // a lock is sent and lockst becomes "1".
            if(dev.getInt("lloc.lockst")>0){
                dev.set("lloc.lockst", "0");
                BLESend.Unlock();
                MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
                ControllerHelper.sendUpdate(0, null);
            }else{
                BLESend.Lock();
                dev.set("lloc.lockst", "1");
                MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
                ControllerHelper.sendUpdate(0, null);
            }
        }
        return r;
    }
}
