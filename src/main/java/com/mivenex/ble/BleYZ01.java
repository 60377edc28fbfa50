/*
 * Runs a Bluetooth command protocol carried as hex strings. onRecvice gathers incoming chunks and
 * finds frame headers, getResponse cuts out one frame, and parseMsg decodes it, decrypting with
 * the stored key or the session random when needed. onMessage then either updates device status or
 * completes the pending CmdRequest held in _req. getCmd builds outgoing frames from a type, a
 * rolling sequence byte and a 30-char body, with an additive checksum. btmode tracks the handshake
 * (connect, type-33 reply carrying the session random, MODE_VALID), and runThread is the periodic
 * tick that resends validation, expires or resends pending requests and reports distance.
 */
package com.mivenex.ble;

import com.mivenex.Cmd.CmdHelper;
import com.mivenex.Cmd.CmdRequest;
import com.mivenex.Cmd.ConnTcpStatus;
import com.mivenex.Cmd.IAction;
import com.mivenex.Controller.ControllerHelper;
import com.mivenex.Utils.Hex;
import com.mivenex.Utils.MediaUtil;
import com.mivenex.Utils.MyApplication;
import com.mivenex.Utils.Server;
import com.mivenex.Utils.TreeNode;
import com.mivenex.Utils.UtilsField;
import com.mivenex.Utils.UtilsMsg;
import com.mivenex.crypto.AESEbcHelper;
import com.mivenex.export.UtilsDialog;

import java.util.Timer;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.altbeacon.beacon.logging.LogManager;

/**
 * Protocol handler for one connected device; shared state (btmode, btrand, buf, _req) is touched
 * from both receive and send paths, which is why onRecvice, runThread and sendCmd are
 * synchronized.
 */
public class BleYZ01 extends IBleCmd {

    /**
     * Handshake states kept in btmode; code tests btmode < MODE_VALID, so the numeric order of
     * these constants matters.
     */
    static final int MODE_UNKNOWN = 0;
    static final int MODE_GET_RAND = 1;
    static final int MODE_SET_RAND = 2;
    static final int MODE_VALID = 3;

    public static final int TST_STATUS1 = 1;
    public static final int TST_STATUS2 = 2;

    public static final char TST_AUTO_LEFT = 0x20;
    public static final char TST_VCL_LOK = 0x20;
    public static final char TST_VCL_ENG = 0x10;

    static int gsi = 0;

    // config
    int btmode = 0;
    /**
     * When true, validation, beacon, make and 3A frames are sent encrypted, and received FF11/FF12
     * frames are decrypted in parseMsg.
     */
    public boolean btencode = true;
    long _stime;

    /**
     * Sequence byte stamped into each outgoing frame by getCmd; wraps from 255 back to 0.
     */
    int gsSequence = 0;

    int _init;
    String _setpaswd;
    char _spaswd;
    CmdRequest _req;

    int getkey(){
        return 0;
    }

    long _contime;
    private long _stimer;

    /**
     * Sends the type-33 validation frame only while the handshake is incomplete and the link is
     * up.
     */
    @Override
    public void sendValid()
    {
        if (btmode < MODE_VALID && BluetoothControl.isConnected()){
            String cmd = cmdValid();
            BluetoothControl.sendCfg(cmd);
        }
    }

    /**
     * Disconnect resets btmode to MODE_UNKNOWN and cancels the timer; connect records the time,
     * enters MODE_GET_RAND and runs one tick at once, so the first validation attempt follows the
     * tick rules in runThread.
     */
    @Override
    public void setConnect(boolean con) {
        if (!con){
            btmode = 0;
            clear();
            UtilsField.updateBtSt();
        } else {

            _contime = System.currentTimeMillis();
            btmode = MODE_GET_RAND;
            checkThread();
            getkey();
            UtilsField.updateBtSt();
        }
    }

    /**
     * buf accumulates received hex text; mlen is the length in hex chars of the frame being
     * collected, 0 meaning no header has been found yet.
     */
    String buf;
    int mlen;
    String btrand = "", btrandkey = "";
    String enbtrand = "", btfirm = "", enbtfirm = "", pkecmd= "";

    @Override
    public synchronized boolean onRecvice(String msg) {
        boolean r = false;
        buf = buf + msg;
        if (buf.length() > 2) {
            // check head (2 more)
            if (mlen == 0) {
                // Drops one byte (two hex chars) at a time until the buffer starts with FF00, FF11
                // or FF12, or fewer than 6 chars remain; e.g. "ABFF12..." loses "AB".
                while (buf.length() >= 6 && !buf.substring(0, 4).equals("FF00") && !buf.substring(0, 4).equals("FF11") && !buf.substring(0, 4).equals("FF12")) {
                    buf = buf.substring(2);
                }
                if (buf.length() >= 6) {
                    // Every frame is taken as 40 hex chars (20 bytes), whatever its header.
                    mlen = 40;
                }
            }
            // At most one frame is handled per call; any extra data waits in buf for the next
            // chunk. Returns true only when a frame was consumed.
            if (mlen > 0 && buf.length() >= mlen) {
                onMessage();
                r = true;
            }
        }
        return r;
    }

    /**
     * Maps the reply sequence and code onto the device's lloc node, then refreshes derived status
     * and may complete a waiting TCP-status delegate. Needs a current device and at least 10 hex
     * chars of payload.
     */
    public void parserStatus(BtMsg m){
        TreeNode dev = UtilsField.curdev();
        char[] ba = Hex.hex2char(m.msg);
        if (dev != null && m.msg.length() >= 10){
            TreeNode lloc = dev.node("lloc");
            try{
                // status0
                if ((ba[0] & 0x1) > 0)
                {
                }

                // trsq selects the field: 35 sets lockst, 27 sets trunk (1 when trcd is 01, else
                // 0), 24 clears acc and eng, 26 sets both.
                if (m.trsq.equals("35")){
                    if (m.trcd.equals("01")){
                        lloc.set("lockst", "1");
                    }else{
                        lloc.set("lockst", "0");
                    }
                } else if (m.trsq.equals("24")){
                    lloc.set("acc", "0");
                    lloc.set("eng", "0");
                } else if (m.trsq.equals("26")){
                    lloc.set("acc", "1");
                    lloc.set("eng", "1");
                } else if (m.trsq.equals("27")){
                    if (m.trcd.equals("01")){
                        lloc.set("trunk", "1");
                    }else{
                        lloc.set("trunk", "0");
                    }
                }

                UtilsField.parseVstStatus(lloc);

                UtilsField.sendUpdate(0, null);

                // The waiter is read before status is re-parsed so the comparison at the next
                // check uses the updated acc state.
                IAction.Delegate call = ConnTcpStatus.getWait();
                UtilsField.parseStatus(lloc);
                UtilsField.updateDevStatus(lloc);
                // The delegate fires only when the new acc state equals the flag it waits for, and
                // is then cleared so it fires once.
                if (call != null && UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()){
                    call.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }

            } catch (NullPointerException e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * Rebuilds the 16-char vst status string in lloc from a type-69 payload, then refreshes status
     * and the waiting delegate as in parserStatus.
     */
    public void parserStatus69(BtMsg m){
        TreeNode dev = UtilsField.curdev();
        char[] ba = Hex.hex2char(m.msg);
        if (dev != null && m.msg.length() >= 10){
            TreeNode lloc = dev.node("lloc");
            try{
                // status0
                if ((ba[0] & 0x1) > 0)
                {
                }

                String vst = lloc.get("vst");
                // A missing, wrong-length or all-zero vst is replaced by a default so the tail
                // copied below always exists.
                if (vst.isEmpty() || vst.length() != 16)
                    vst = "0000001000000000";
                else
                    if (vst.equals("0000000000000000"))
                        vst = "0000001000000000";
                // New vst = payload chars 2..8, then chars 10..12 and 8..10 swapped, then the last
                // 6 chars of the old vst (6+2+2+6 = 16). For payload "00112233445566" this gives
                // "1122335544" plus the old tail; a payload shorter than 12 chars throws and is
                // caught below.
                String s = m.msg.substring(2, 8) + m.msg.substring(10, 12) + m.msg.substring(8, 10) + vst.substring(10);
                lloc.set("vst", s);
                UtilsField.sendUpdate(0, null);

                IAction.Delegate call = ConnTcpStatus.getWait();
                UtilsField.parseVstStatus(lloc);
                UtilsField.updateDevStatus(lloc);
                if (call != null && UtilsField.getStAcc(lloc) == ConnTcpStatus.getWaitFlag()){
                    call.finishExecute(0, null);
                    ConnTcpStatus.clearWait();
                }

            } catch (NullPointerException e) {
            } catch (Exception e) {
            }
        }
    }


    /**
     * Dispatches one decoded frame by type: 69 is status, 33 finishes the handshake, 39
     * acknowledges beacon commands, 35 and all other types may complete the pending request.
     */
    public void onMessage(){
        BtMsg m = new BtMsg();
        if (getResponse(m)){
            if (m.trcd != null && m.type != null){
                if (m.type.equals("69"))
                {
                    parserStatus69(m);
                }
                else
                    if (m.type.equals("33")){
                        // The session random is the sequence field plus the payload; runThread
                        // keeps re-requesting it until this string is exactly 32 chars.
                        btrand = m.trsq + m.msg;
                        btmode = MODE_VALID;
                        UtilsField.updateBtSt();
                    }
                else
                        if (m.type.equals("34")){

                    }
                    else
                    if (m.type.equals("39")){
                        // With a pending request its trcd decides which BLESend timestamp to
                        // stamp; without one, pkecmd recorded by getCmd is used instead. Either
                        // way pkecmd is cleared for the three known codes.
                        if (_req != null){
                            if (_req._trcd.equals("303117")){
                                BLESend._tmunlock = System.currentTimeMillis();
                                pkecmd = "";
                            }else if (_req._trcd.equals("303112")){
                                BLESend._tmlock = System.currentTimeMillis();
                                pkecmd = "";
                            }else if (_req._trcd.equals("303119")){
                                pkecmd = "";
                            }
                            // The pending request is dropped on any type-39 reply, whatever its
                            // trcd.
                            _req = null;
                        }else{
                            if (pkecmd.equals("303117")){
                                BLESend._tmunlock = System.currentTimeMillis();
                                pkecmd = "";
                            }else if (pkecmd.equals("303112")){
                                BLESend._tmlock = System.currentTimeMillis();
                                pkecmd = "";
                            }else if (pkecmd.equals("303119")){
                                pkecmd = "";
                            }
                        }
                    }
                    else
                    if (m.type.equals("35")){
                        if (_req != null){
                            // parseMsg sets trcd equal to type, so this test holds for every
                            // type-35 reply and the pending request completes without the sequence
                            // check below.
                            if (m.trcd.equals("35")){
                                if (_req._hbs != null)
                                    _req._hbs.sendEmptyMessage(0);
                                // Success path: wake the request's handler, mark it "suc", reset
                                // the shared receive tree, set return code 000000, deliver it to
                                // the request's slot and hide the waiting dialog.
                                _req._bleparm = "suc";
                                MyApplication.gsTxnRecv().clear();
                                UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                                CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                                UtilsDialog.hideWaiting();
                                _req = null;
                            }
                            else
                            if (_req._seq.equals(m.trsq)) {
                                if (_req._hbs != null)
                                    _req._hbs.sendEmptyMessage(0);
                                _req._bleparm = "suc";
                                MyApplication.gsTxnRecv().clear();
                                UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                                CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                                _req = null;
                                UtilsDialog.hideWaiting();
                            }
                        }
                    } else
                    if (_req != null){
                        // For other types, the pending request completes when it has no sequence
                        // and the code is 12, or when its sequence matches the reply's trsq.
                        if (_req._seq == null && m.trcd.equals("12")){
                            if (_req._hbs != null)
                                _req._hbs.sendEmptyMessage(0);
                            _req._bleparm = "suc";
                            MyApplication.gsTxnRecv().clear();
                            UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                            CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                            _req = null;
                            UtilsDialog.hideWaiting();
                        }
                        else if (_req._seq.equals(m.trsq)) {
                            if (_req._hbs != null)
                                _req._hbs.sendEmptyMessage(0);
                            _req._bleparm = "suc";
                            MyApplication.gsTxnRecv().clear();
                            UtilsField.setRetCode(MyApplication.gsTxnRecv(), "000000");
                            CmdHelper.sendMessage(_req._slot, 0, MyApplication.gsTxnRecv());
                            _req = null;
                            UtilsDialog.hideWaiting();
                        }
                    }
            }
        }
    }

    final String gsFill = "00000000000000000000000000000000";

    /**
     * Takes the first mlen chars as one frame, keeps the rest in buf and resets mlen so the next
     * onRecvice searches for a header again.
     */
    @Override
    public boolean getResponse(BtMsg m) {
        boolean ok = false;
        if (buf.length() >= mlen){
            String rsp = buf.substring(0, mlen);
            buf = buf.substring(mlen);
            mlen = 0;
            ok = parseMsg(rsp, m);
        }
        return ok;
    }

    public boolean parseMsg(String rsp, BtMsg m) {
        boolean ok = false;
        if (rsp.length() < 6)
            return ok;

        // An "FF050200" prefix only moves btmode to MODE_SET_RAND and returns false, so nothing is
        // dispatched.
        if (rsp.substring(0, 8).equals("FF050200"))
        {
            btmode = MODE_SET_RAND;
        }
        else
            if (chkRsp(rsp)){
                try {
                    m.pack = rsp;
                    String sk = "";
                    String en = "";
                    String dn;
                    // The second header byte selects decryption: 11 uses the stored key from
                    // UtilsField.btkey, 12 uses the session random btrand, 00 is plain.
                    if (btencode) {
                        sk = rsp.substring(2, 4);
                        if (sk.equals("11")){
                            // key
                            en = rsp.substring(6, rsp.length() - 2);
                            // The part between the 6-char prefix and the 2-char checksum must be
                            // whole 16-byte AES blocks (32 hex chars); a 40-char frame gives
                            // exactly one block.
                            if ((en.length() % 32) != 0)
                                return ok;
                            String btkey = UtilsField.btkey(null);
                            dn = AESEbcHelper.decrypt(en, btkey);
                            // The decoded text is put back between the original prefix and
                            // checksum so the field offsets below are the same for plain and
                            // decrypted frames.
                            rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length() - 2);
                        }
                        else
                        if (sk.equals("12")){
                            // random key
                            en = rsp.substring(6, rsp.length() - 2);
                            if ((en.length() % 32) != 0)
                                return ok;
                            dn = AESEbcHelper.decrypt(en, btrand);
                            rsp = rsp.substring(0, 6) + dn + rsp.substring(rsp.length() - 2);
                        }
                    }
                    // Frame layout: [0,4) header, [4,6) type, [6,8) sequence, [8,len-2) payload,
                    // last 2 chars checksum.
                    m.type = rsp.substring(4, 6);
                    m.trsq = rsp.substring(6, 8);
                    m.msg = rsp.substring(8, rsp.length() - 2);
                    m.trcd = m.type;
                    if (m.msg == null)
                        m.msg = "";
                } catch (StringIndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                ok = true;
            }
        return ok;
    }

    public boolean chkRsp(String m){
        return true;
    }

    @Override
    public void clear() {
        // The timer is cancelled and dropped while holding _lock.
        _lock.lock();
        if (_timer != null) {
            _timer.cancel();
            _timer = null;
        }
        _lock.unlock();
    }

    private Timer _timer;
    private Lock _lock = new ReentrantLock();
    @Override
    public void checkThread() {
        runThread();
    }

    /**
     * Periodic tick; _validseq counts ticks and paces the validation and RSSI steps below.
     */
    private synchronized void runThread() {
        _validseq++;
        _stimer = System.currentTimeMillis();
        if (BluetoothControl.isConnected()) {
            // request random
            if (btmode < MODE_VALID || btrand.length() != 32) {
                if ((_validseq % 4) == 0)
                    sendValid();
            }
            // RSSI is read on every 2nd tick while connected.
            if ((_validseq % 2) == 0)
                BluetoothControl.onReadRemoteRssi();
        }
        // When more than 900 ms have passed since BluetoothControl.tmsend, the distance frame is
        // sent (only once validated).
        if (_stimer - BluetoothControl.tmsend > 900){
            sendDis();
        }
        try {
            if (_req != null) {
                // pke commands are resent
                if (_req._trcd != null && (_req._trcd.equals("303119") || _req._trcd.equals("303112") || _req._trcd.equals("303117"))){
                    if (_stimer - _req._tmsend > 2000){
                        BluetoothControl.sendCfg(_req._blecmd);
                        _req = null;
                    } else if (_stimer - _req._tmsend > 1000)
                    {
                        if (_req._ret != 11){
                            _req._ret = 11;
                            BluetoothControl.sendCfg(_req._blecmd);
                        }
                    }
                } else
                if (_stimer > _thtime) {
                    if (_req._hb != null) {
                        _req._hb.sendEmptyMessage(0);
                    } else {
                        UtilsMsg.response(_req._slot, _req._mode, "EC0174");
                    }
                    _req = null;
                } else if (_stimer > _req._expire - 3) {
                    UtilsDialog.hideWaiting();
                    UtilsMsg.response(_req._slot, _req._mode, "EC0177");
                    _req = null;
                }
            }
        }catch (Exception ex){
            UtilsDialog.hideWaiting();
        }
    }

    /**
     * Type-34 distance frame, sent unencrypted and only after the handshake.
     */
    private void sendDis() {
        if (btmode == MODE_VALID) {
            String cmd = cmdTimer();
            BluetoothControl.sendCfg(cmd);
        }
    }

    //=========== get command ==========

    public String getCmd(String trcd, String msg, boolean en){
        UtilsField.btkey(null);
        // Each frame gets a new sequence byte, wrapping 255 to 0.
        gsSequence++;
        if (gsSequence > 0xff)
            gsSequence = 0;
        String s;
        // The payload is zero-padded and cut to 30 hex chars (15 bytes); longer payloads are
        // truncated, e.g. "08000000" becomes "08000000" plus 22 zeros.
        msg += "0000000000000000000000000000";
        int msize = 30;
        String body = msg.substring(0, msize);
        // A pending request with an empty sequence takes this frame's sequence so onMessage can
        // match the reply's trsq against it.
        if (_req != null && _req._seq.isEmpty())
            _req._seq = String.format("%02X", gsSequence);

        if (en) {
            // Header FF11 before validation (stored key), FF12 after (session random), FF00 when
            // unencrypted.
            if (btmode < MODE_VALID)
                s = String.format("FF11%s%02X%s", trcd, gsSequence, body);
            else
                s = String.format("FF12%s%02X%s", trcd, gsSequence, body);
        } else
            s = String.format("FF00%s%02X%s", trcd, gsSequence, body);
        LogManager.i("EXTRA_DATA BLE Send", s);

        // checksum over the plain frame
        char[] ba = Hex.hex2char(s);
        // Checksum is the sum of the plain frame's bytes mod 256, appended in clear. For an FF00
        // type-34 frame with sequence 05 and body starting 05: 255+0+52+5+5 = 317, and 317 mod 256
        // = 61, so "3D".
        int len = ba.length;
        int cs = 0;
        int i = 0;
        for (i = 0; i < len; i++) {
            cs += (int) ba[i];
        }
        cs = cs % 256;
        if (en) {
            // The encrypted part is sequence plus body, 2+30 = 32 hex chars, exactly one AES
            // block, which matches the block check in parseMsg.
            s = String.format("%02X%s", gsSequence, body);
            String cry = "";
            if (btmode < MODE_VALID)
                cry = UtilsField.btkey(null);
            else
                cry = btrand;
            // encrypt
            String en1;
            en1 = AESEbcHelper.encrypt(s, cry);
            // pack
            if (btmode < MODE_VALID)
                s = String.format("FF11%s%s", trcd, en1);
            else
                s = String.format("FF12%s%s", trcd, en1);
        } else
            s = String.format("FF00%s%02X%s", trcd, gsSequence, body);

        return String.format("%s%02X", s, cs);
    }
    /**
     * Distance is formatted as two hex digits; values above 255 produce more digits, which the
     * body cut in getCmd then keeps within 30 chars.
     */
    public String cmdTimer(){
        int dis = MyApplication.gsIbeacon().getDis();
        String s = String.format("%02X", dis);
        return getCmd("34", s, false);
    }
    String _paswd;
    public String cmdValid(){
        _paswd = "303030303030";
        return getCmd("33", _paswd, btencode);
    }

    String _blelockcmd;
    String _bleunlockcmd;
    String _bleshakecmd;
    public String cmdBeacon(String tag){
        return getCmd("39", tag, btencode);
    }

    /**
     * Wraps tag as AA55, length, tag, checksum and sends it as type 35. Length is the tag's bytes
     * plus 2; the checksum sums from the length byte on. Tag "0102" gives "AA550401 02" with
     * 04+01+02 = 7, so "AA5504010207".
     */
    public String cmdMake(String tag){
        String cs = "AA55";
        int i = 0;
        int len = tag.length() / 2 + 2;
        cs += String.format("%02X", len);
        cs += tag;
        char[] ba = Hex.hex2char(cs);
        len = ba.length;
        int k = 0;
        for (i = 2; i < len; i++) {
            k = k + (int) ba[i];
        }
        k = k % 256;
        cs += String.format("%02X", k);
        return getCmd("35", cs, btencode);
    }

    /**
     * Appends a stop-delay byte to the tag: the device's stopdelay as two hex digits, or 1E when
     * there is no device or the value formats to "00".
     */
    public String cmdStart(String tag){
        String d = "1E";

        TreeNode dev = UtilsField.curdev();
        if (dev != null) {
            d = dev.get("stopdelay");
            d = String.format("%02X", dev.getInt("stopdelay"));
        }
        if (d.equals("00"))
            d = "1E";
        return getCmd("3A", tag + d, btencode);
    }

    public String cmdLock(String tag){
        return getCmd("3A", tag, btencode);
    }

    public String cmdStop(String tag){
        return getCmd("3A", tag, btencode);
    }

    public String cmdPainc(){
        return getCmd("3A", "00000100", btencode);
    }

    @Override
    public boolean isValid() {
        return btmode == MODE_VALID;
    }

    public boolean isConnect() {
        return btmode != MODE_UNKNOWN;
    }

    @Override
    public String getValid() {
        return cmdValid();
    }

    /**
     * Runs one tick first, then sends only when validated and connected. The request is stored and
     * its _seq set to "" before getCmd so the frame's sequence is copied into it. The frame is
     * kept in _blecmd for resends, and _thtime starts the 2000 ms timeout. Otherwise the request's
     * handler is woken and no request stays pending.
     */
    @Override
    public synchronized void sendCmd(CmdRequest req) {
        checkThread();
        if (btmode == MODE_VALID && BluetoothControl.isConnected()) {
            _req = req;
            _req._seq = "";
            String cmd = getCmd(_req._trcd, _req._keys);
            _req._blecmd = cmd;
            _stime = System.currentTimeMillis();
            _thtime = _stime + 2000;
            ControllerHelper.addLoadingText("lang.tips.command");
            ControllerHelper.addLoadingText("lang.tips.conn_tcp");
            ControllerHelper.addLoadingText("lang.tips.request");
            ControllerHelper.addLoadingText("lang.tips.wait_srv");

            BluetoothControl.sendCfg(cmd);
            ControllerHelper.addLoadingText("lang.tips.response");
        } else {
            if (req._hb != null)
                req._hb.sendEmptyMessage(0);
            _req = null;
        }
    }

    /**
     * Maps a transaction code to a ready frame; an unknown code returns "" and keys are not read.
     */
    @Override
    public String getCmd(String trcd, TreeNode keys) {
        String cmd = "";

        if (trcd.equals("303130"))
        {
            cmd = cmdLock("08000000");
        }
        else
        if (trcd.equals("303131"))
        {
            cmd = cmdLock("00080000");
        }
        else
        if (trcd.equals("303124"))
            cmd = cmdStop("00002000");
        else
        if (trcd.equals("303125"))
            cmd = cmdStop("00020000");
        else
        if (trcd.equals("303126"))
            cmd = cmdStop("00030000");
        else
        if (trcd.equals("303127"))
            cmd = cmdStop("00070000");
        else if (trcd.equals("303120"))
            cmd = cmdStart("020000");
        else if (trcd.equals("303121"))
            cmd = cmdStart("030000");
        else if (trcd.equals("303122"))
            cmd = cmdStart("070000");
        else if (trcd.equals("303101"))
        {
            cmd = cmdPainc();
        }
        else if (trcd.equals("303103"))
            cmd = cmdStart("00004000");
        else if (trcd.equals("303110"))
            cmd = cmdLock("00010000");
        else if (trcd.equals("303111"))
            cmd = cmdLock("00050000");
        else if (trcd.equals("303115"))
            cmd = cmdLock("01000000");
        else if (trcd.equals("303116"))
            cmd = cmdLock("05000000");
        else if (trcd.equals("303132"))
            cmd = cmdStart("00040000");
        else if (trcd.equals("303133"))
            cmd = cmdStart("04000000");
        else if (trcd.equals("303112")){
            // The three beacon codes go out as type 39 and are recorded in pkecmd so a type-39
            // reply can be matched even when no request is pending.
            _blelockcmd = cmdBeacon("00010000");
            cmd = _blelockcmd;
            pkecmd = "303112";
        }
        else if (trcd.equals("303117")){
            _bleunlockcmd = cmdBeacon("01000000");
            cmd = _bleunlockcmd;
            pkecmd = "303117";
        }
        else if (trcd.equals("303119")){
            _bleshakecmd = cmdBeacon("80000000");
            cmd = _bleshakecmd;
            pkecmd = "303119";
        }
        return cmd;
    }

    @Override
    public void sendFirmInfo(String cmd) {
    }

    @Override
    public void sendFirm(String cmd) {
    }

    @Override
    public void sendFirmCheck(String cmd) {
    }

    @Override
    public void sendFirmUpdate(String cmd) {
    }

    @Override
    public void initFrimUpdate(OnBleMsg call, int ch) {
    }

    long _thtime;

    private int _validseq;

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

    /**
     * Once PKE is on, the unlock counter is ahead and more than 4000 ms have passed since the last
     * unlock, the state is marked locked and the times are stamped without sending a frame.
     * Returns 0 in that case, otherwise -1.
     */
    @Override
    public int sendBleLockSet() {
        int r = -1;
        if (UtilsField.isBlePke() && BLESend._unlocked > BLESend._locked){
            if (BLESend._timeunlock > 0 && System.currentTimeMillis() - BLESend._timeunlock > 4000){
                BLESend._locked = BLESend._unlocked;
                BLESend._tmlock = BLESend._timelock = System.currentTimeMillis();
                r = 0;
            }
        }
        return r;
    }

    @Override
    public int sendBleLock() {
        int r = -1;
        // Requires PKE and a validated link; returns -1 otherwise or when the conditions below
        // fail.
        if (!UtilsField.isBlePke() || !isValid())
            return r;
        if ((BLESend._unlocked == BLESend._locked && BLESend._tmlock == 0) ||
                (BLESend._unlocked > BLESend._locked))
        {
            // Locks when the unlock counter is ahead, or when no lock acknowledgement is stamped
            // and at least 900 ms have passed since the last lock; in both cases more than 4000 ms
            // must have passed since the last unlock.
            if ((BLESend._unlocked > BLESend._locked ||  (BLESend._tmlock == 0 && System.currentTimeMillis() - BLESend._timelock >= 900))
                && BLESend._timeunlock > 0 && System.currentTimeMillis() - BLESend._timeunlock > 4000)
            {
                CmdRequest req = new CmdRequest();
                req._keys = new TreeNode();
                req._ip = "";
                req._domain = "";
                req._domain2 = "";
                req._domain3 = "";
                req._port = Server.getPortCmd();
                req._timeout = Server.getTimeout();
                req._expire = System.currentTimeMillis() + req._timeout;
                req._slot = -1;
                req._mode = 1;
                req._trcd = "303112";
                sendCmd(req);
                // Counters are brought level and _tmlock cleared; a type-39 reply for 303112
                // stamps it again.
                BLESend._locked = BLESend._unlocked;
                BLESend._tmlock = 0;
                BLESend._timelock = System.currentTimeMillis();
                r = 0;
            }
        }
        return r;
    }

    @Override
    public int sendBleUnlock() {
        int r = -1;
        if (!UtilsField.isBlePke() || !isValid())
            return r;
        // When already unlocked: return while an acknowledgement is stamped or under 2200 ms have
        // passed; past 4000 ms just stamp _tmunlock. Only the 2200–4000 ms window with no
        // acknowledgement falls through to resend.
        if (BLESend._unlocked != BLESend._locked) {
            if (BLESend._tmunlock != 0 || System.currentTimeMillis() - BLESend._timeunlock < 2200)
                return r;
            if (System.currentTimeMillis() - BLESend._timeunlock > 4000)
            {
                BLESend._tmunlock = System.currentTimeMillis();
                return r;
            }
        }
        else
        if (BLESend._unlocked > 0)
        {
            return r;
        }
        CmdRequest req = new CmdRequest();
        req._keys = new TreeNode();
        req._ip = "";
        req._domain = "";
        req._domain2 = "";
        req._domain3 = "";
        req._port = Server.getPortCmd();
        req._timeout = Server.getTimeout();
        req._expire = System.currentTimeMillis() + req._timeout;
        req._slot = -1;
        req._mode = 1;
        req._trcd = "303117";
        sendCmd(req);
        // Puts the unlock counter one ahead of the lock counter, which sendBleLock and
        // sendBleLockSet test for.
        BLESend._unlocked = BLESend._locked + 1;
        BLESend._tmunlock = 0;
        BLESend._timeunlock = System.currentTimeMillis();
        r = 0;
        return r;
    }

    @Override
    public void sendShake() {
        // Sends the 303119 beacon command only when config.bleshake is positive and the link is
        // validated, then plays the shake sound.
        if (MyApplication.gsRuntime().getInt("config.bleshake") > 0 && isValid()){
            CmdRequest req = new CmdRequest();
            req._keys = new TreeNode();
            req._ip = Server.getIp();
            req._domain = Server.getDomain();
            req._domain2 = Server.getDomain2();
            req._domain3 = Server.getDomain3();
            req._port = Server.getPortCmd();
            req._timeout = Server.getTimeout();
            req._expire = System.currentTimeMillis() + req._timeout;
            // _tmsend is set here, so runThread's 1000/2000 ms resend timing runs from this
            // moment.
            req._tmsend = System.currentTimeMillis();
            req._slot = -1;
            req._mode = 1;
            req._trcd = "303119";
            sendCmd(req);
            MediaUtil.onMP("shake", MyApplication.getInstance(), 1);
        }
    }
}
